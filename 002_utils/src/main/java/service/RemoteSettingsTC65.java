/*
 * Long command carrying raw file bytes, stamped at construction with
 * NIOServer.currentTimeMillis().
 */
package service;

import channelserver.NIOServer;

import java.util.Date;

public class RemoteSettingsTC65 extends LongCommand {

    public byte[] file;

    public RemoteSettingsTC65(byte[] file, String description) {
        super(description, new Date(NIOServer.currentTimeMillis()).getTime());
        this.file = file;
    }

}
