/*
 * Runnable whose run method returns at once without doing any work.
 */
package app.wallet;

public class WalletTask implements Runnable {
    @Override
    public void run() {
    }
}
