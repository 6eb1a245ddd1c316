/*
 * Plain holder for one text string and its start and end index.
 */
package com.zalmemex.airptt.util;

class NotiRecord {
    int startIndex;
    int endIndex;
    String text;
}
