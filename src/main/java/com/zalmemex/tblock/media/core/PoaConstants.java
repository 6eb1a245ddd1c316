/*
 * Groups int constants into nested holder classes, so callers refer to them as
 * PoaConstants.MessageId.Msg1000, PoaConstants.ErrorCode.Code3001 and so on. Every value is a
 * compile-time constant, so it can serve as a switch case label. It is also copied into each class
 * that uses it, so changing a value means recompiling those callers too. In MessageId and
 * ErrorCode each value equals the number in its name, and the values fall into blocks by
 * thousands.
 */
package com.zalmemex.tblock.media.core;

/**
 * Only holds the nested classes; it declares no members of its own, and nothing here needs an
 * instance of it.
 */
public class PoaConstants {

	/**
	 * This is an inner (non-static) class, yet its constants are reachable through the class name
	 * without any instance, because inner classes may declare static final fields set to constant
	 * expressions.
	 */
	public class MessageId {

		/**
		 * Zero sits apart from the numbered blocks 1000 to 1036, 2000 to 2025 and 3000 to 3006; a
		 * new id should keep the rule that the name repeats the value.
		 */
		public static final int Msg0 = 0;
		public static final int Msg1000 = 1000;
		public static final int Msg1001 = 1001;
		public static final int Msg1002 = 1002;
		public static final int Msg1003 = 1003;
		public static final int Msg1004 = 1004;
		public static final int Msg1005 = 1005;
		public static final int Msg1006 = 1006;
		public static final int Msg1007 = 1007;
		public static final int Msg1008 = 1008;
		public static final int Msg1009 = 1009;
		public static final int Msg1010 = 1010;
		public static final int Msg1011 = 1011;
		public static final int Msg1012 = 1012;
		public static final int Msg1013 = 1013;
		public static final int Msg1014 = 1014;
		public static final int Msg1015 = 1015;
		public static final int Msg1016 = 1016;
		public static final int Msg1017 = 1017;
		public static final int Msg1018 = 1018;
		public static final int Msg1019 = 1019;
		public static final int Msg1020 = 1020;
		public static final int Msg1021 = 1021;
		public static final int Msg1022 = 1022;
		public static final int Msg1023 = 1023;
		public static final int Msg1024 = 1024;
		public static final int Msg1025 = 1025;
		public static final int Msg1026 = 1026;
		public static final int Msg1027 = 1027;
		public static final int Msg1028 = 1028;
		public static final int Msg1029 = 1029;

		public static final int Msg1030 = 1030;
		public static final int Msg1031 = 1031;
		public static final int Msg1032 = 1032;
		public static final int Msg1033 = 1033;
		public static final int Msg1034 = 1034;
		public static final int Msg1035 = 1035;
		public static final int Msg1036 = 1036;

		public static final int Msg2000 = 2000;
		public static final int Msg2001 = 2001;
		public static final int Msg2002 = 2002;
		public static final int Msg2003 = 2003;
		public static final int Msg2004 = 2004;
		public static final int Msg2005 = 2005;
		public static final int Msg2006 = 2006;
		public static final int Msg2007 = 2007;
		public static final int Msg2008 = 2008;
		public static final int Msg2009 = 2009;
		public static final int Msg2010 = 2010;
		public static final int Msg2011 = 2011;
		public static final int Msg2012 = 2012;
		public static final int Msg2013 = 2013;

		public static final int Msg2014 = 2014;
		public static final int Msg2015 = 2015;
		public static final int Msg2016 = 2016;
		public static final int Msg2017 = 2017;
		public static final int Msg2018 = 2018;
		public static final int Msg2019 = 2019;
		public static final int Msg2020 = 2020;
		public static final int Msg2021 = 2021;
		public static final int Msg2022 = 2022;
		public static final int Msg2023 = 2023;

		public static final int Msg2024 = 2024;
		public static final int Msg2025 = 2025;

		public static final int Msg3000 = 3000;

		public static final int Msg3001 = 3001;
		public static final int Msg3002 = 3002;
		public static final int Msg3003 = 3003;
		public static final int Msg3004 = 3004;
		public static final int Msg3005 = 3005;
		public static final int Msg3006 = 3006;
	}

	/**
	 * Error codes follow the same naming rule: 0 and 1, then 1000 to 1006, 2000 to 2007, 3000 to
	 * 3022 and a lone 9000, so no two names share a value.
	 */
	public class ErrorCode {
		public static final int Code0 = 0;
		public static final int Code1 = 1;
		public static final int Code1000 = 1000;
		public static final int Code1001 = 1001;
		public static final int Code1002 = 1002;
		public static final int Code1003 = 1003;
		public static final int Code1004 = 1004;
		public static final int Code1005 = 1005;
		public static final int Code1006 = 1006;
		public static final int Code2000 = 2000;
		public static final int Code2001 = 2001;
		public static final int Code2002 = 2002;
		public static final int Code2003 = 2003;
		public static final int Code2004 = 2004;
		public static final int Code2005 = 2005;
		public static final int Code2006 = 2006;
		public static final int Code2007 = 2007;
		public static final int Code3000 = 3000;
		public static final int Code3001 = 3001;
		public static final int Code3002 = 3002;
		public static final int Code3003 = 3003;
		public static final int Code3004 = 3004;
		public static final int Code3005 = 3005;
		public static final int Code3006 = 3006;
		public static final int Code3007 = 3007;
		public static final int Code3008 = 3008;
		public static final int Code3009 = 3009;
		public static final int Code3010 = 3010;
		public static final int Code3011 = 3011;
		public static final int Code3012 = 3012;
		public static final int Code3013 = 3013;
		public static final int Code3014 = 3014;
		public static final int Code3015 = 3015;
		public static final int Code3016 = 3016;
		public static final int Code3017 = 3017;
		public static final int Code3018 = 3018;
		public static final int Code3019 = 3019;
		public static final int Code3020 = 3020;
		public static final int Code3021 = 3021;
		public static final int Code3022 = 3022;
		public static final int Code9000 = 9000;
	}

	/**
	 * The nested class and its field Level2 share a name. Inside the class, the expression Level2
	 * means the field, since a variable name takes precedence over a type name there, so outside
	 * code writes PoaConstants.Level2.Level2.
	 */
	public class Level2 {
		public static final int Level0 = 0;
		public static final int Level1 = 1;
		public static final int Level2 = 2;
		public static final int Level3 = 3;
	}

	/**
	 * This is the only static nested holder here; Type99 is declared before the run 1 to 9, and no
	 * ClockType constant is 0.
	 */
	public static class ClockType {
		public static final int Type99 = 99;
		public static final int Type1 = 1;
		public static final int Type2 = 2;
		public static final int Type3 = 3;
		public static final int Type4 = 4;
		public static final int Type5 = 5;
		public static final int Type6 = 6;
		public static final int Type7 = 7;
		public static final int Type8 = 8;
		public static final int Type9 = 9;
	}

	/**
	 * Five consecutive states from 0 to 4, each equal to its suffix.
	 */
	public class State {
		public static final int State0 = 0;
		public static final int State1 = 1;
		public static final int State2 = 2;
		public static final int State3 = 3;
		public static final int State4 = 4;
	}
}
