/*
 * Declares a class with no state or behavior and an empty no-argument constructor.
 */
package com.valnoren.fastattendance;

public class CheckCameraPermission{
    public CheckCameraPermission()
    {
    
    }
}
