/*
 * A checked exception for app errors, with or without a message.
 */
package com.obvetro.mythcall.utils;

/**
 * 自定义应用程序异常
 */
public class AppException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppException(){

    }
    public AppException(String info){
        super(info);
    }
}
