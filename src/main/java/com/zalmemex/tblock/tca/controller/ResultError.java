/*
 * Holds an error code and message, both empty by default, and prints them on one line as
 * errorCode=… errorMessage=….
 */
package com.zalmemex.tblock.tca.controller;

public class ResultError {

    public String errorCode         = "";    // 결과코드
    public String errorMessage      = "";    // 결과메세지
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("errorCode=").append(errorCode).append(" errorMessage=").append(errorMessage);

        return sb.toString();
    }
}
