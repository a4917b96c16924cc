/*
 * Holds a command's description and the timestamp at which it was queued.
 */
package service;

public class LongCommand {

    public final String description;
    public final long queued;

    public LongCommand(String description, long queued) {
        this.description = description;
        this.queued = queued;

    }    
}
