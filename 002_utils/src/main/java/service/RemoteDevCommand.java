/*
 * Plain mutable holder for one device command: its raw bytes, commandID, attempts count, interrupt
 * flag, queue time, id and encVer string.
 */
package service;

public class RemoteDevCommand {

    public byte[] command;
    public int attempts;
    public boolean interrupt;
    public long queued;
    public int commandID;
    public long id;
    public String encVer;

    public RemoteDevCommand(int commandId, byte[] command, int attempts, boolean interrupt, long queued, long id, String encVer) {
        this.commandID = commandId;
        this.command = command;
        this.attempts = attempts;
        this.interrupt = interrupt;
        this.queued = queued;
        this.id = id;
        this.encVer = encVer;
    }
}
