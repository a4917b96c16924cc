/*
 * Wraps a LongCommand with its pass and tracks status reports to decide whether the command still
 * counts as active.
 */
package service;

public class LongStatusedCommand {

    public final LongCommand command;
    public final String pass;
    private int status = -1;
    private int lastStatus = -1;
    private int active = 5;
    public int attempt = SingleService.ATTEMPTSUNKNOWN;

    public LongStatusedCommand(LongCommand command, String pass) {
        this.command = command;
        this.pass = pass;

    }

    /**
     * Returns true when the status changed since the last call, which resets the countdown.
     * Otherwise it returns true while the countdown, decremented on each call, was still at least
     * 0. From a reset, six unchanged calls return true and the seventh returns false.
     */
    public boolean isActive() {
        boolean res = (status != lastStatus);
        lastStatus = status;
        if (!res) {
            res = active-- >= 0;
        } else {
            active = 5;
        }
        return res;

    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void clearStatus() {
        status = -1;
        lastStatus = -1;
        active = 5;
    }
}
