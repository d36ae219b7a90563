/*
 * Declares two accessors, getGCBytes2 and getDCBytes2, that each return a two-dimensional byte
 * array.
 */
package com.bradavan.dtcloud.device.link.lexin.task;

public interface IEsptouchGenerator {
    byte[][] getGCBytes2();
    byte[][] getDCBytes2();
}
