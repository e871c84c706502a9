/*
 * Plain public holder with six string slots and three int slots.
 */
package com.Talvatia;

public class AMPushAttribute {
    public AMPushAttribute(){

    }

    public String s1;
    public String s2;
    public String s3;
    public String s4;
    public String s5;
    public String s6;
    public int n1;
    public int n2;
    public int n3;
}
