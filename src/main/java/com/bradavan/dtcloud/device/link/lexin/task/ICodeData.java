/*
 * Gives one piece of code data in two forms: as chars through getU8s and as bytes through
 * getBytes.
 */
package com.bradavan.dtcloud.device.link.lexin.task;

public interface ICodeData {
    char[] getU8s();

    byte[] getBytes();
}
