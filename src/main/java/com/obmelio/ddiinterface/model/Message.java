/*
 * Exposes command, sub-command, flag and crc bytes plus header and body arrays through getters.
 */
package com.obmelio.ddiinterface.model;

public class Message {
    private byte command;

    private byte subCommand;

    private byte flag, crc;

    private byte[] header;

    private byte[] body;

    public byte getCommand() {
        return command;
    }

    public byte getSubCommand() {
        return subCommand;
    }

    public byte getFlag() {
        return flag;
    }

    public byte getCrc() {
        return crc;
    }

    public byte[] getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }
}
