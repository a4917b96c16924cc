/*
 * Long command carrying a list of ATMCommand entries, stamped at construction with
 * NIOServer.currentTimeMillis().
 */
package service;

import channelserver.NIOServer;

import java.util.Date;
import java.util.List;

public class RemoteSettingsATM extends LongCommand {

    public List<ATMCommand> commands;

    public RemoteSettingsATM(List<ATMCommand> list, String description) {
        super(description, new Date(NIOServer.currentTimeMillis()).getTime());
        commands = list;
    }
}
