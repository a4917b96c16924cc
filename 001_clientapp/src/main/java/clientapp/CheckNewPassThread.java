package clientapp;

import javax.swing.SwingUtilities;

/**
 * Поток опроса сервера после входа: новые устройства и готовые отчёты (NEW),
 * ход рассылки SMS, пока она идёт
 */
public class CheckNewPassThread extends Thread {

    private static final long PERIOD = 3000L; // период опроса, мс
    private static volatile boolean needProgress = false; // идёт рассылка SMS

    public CheckNewPassThread() {
        setDaemon(true);
    }

    static void setNeedProgressFlag(boolean flag) {
        needProgress = flag;
    }

    /** Рассылка закончена: опрос хода прекращается, окно хода закрывается */
    static void stopProgress() {
        needProgress = false;
        SwingUtilities.invokeLater(() -> MainWindow.smsProgressFrame.setVisible(false));
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            HostConnection.checkNewDevices();
            if (needProgress) HostConnection.getProgress();
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
