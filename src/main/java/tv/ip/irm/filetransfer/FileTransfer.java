/*
 * Wraps a native file-reception library. Loading the class loads the library, and each instance
 * holds one native handle made in the constructor. createSession allows at most one
 * ReceptionSession at a time under sessionLock, and that session's cancel is what clears the slot
 * so another can be made. The private reception callbacks, marked @Keep and not called from any
 * shown Java code, forward progress, lost packet ranges and finish events to the current session's
 * listener, cast to FileTransferController. startMulticast passes the transfer details to native
 * code as UTF-8 byte arrays.
 */
package tv.ip.irm.filetransfer;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.chat.FileTransferController;
import app.core.transfer.model.FileTransferInfo;

public class FileTransfer {
    public static FileTransfer instance = null;
    public long nativeHandle;
    public Lock sessionLock = new ReentrantLock();
    public ReceptionSession session;

    public interface ReceptionListener {
    }

    static {
        System.loadLibrary("irmfiletransferjni");
    }

    public FileTransfer() {
        this.nativeHandle = createIrmFileTransferJni();
    }

    public final native long createIrmFileTransferJni();

    @Keep
    private void onReceptionFinish(boolean canceled) {
        // Any failure here is swallowed silently, such as a null session or listener or a listener
        // of another type. Because cancel clears the listener, a finish event after cancellation
        // reaches no listener.
        try {
            ((FileTransferController) this.session.listener).onTransferFinished(canceled);
        } catch (Exception e) {
        }
        // runs synchronously on the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileTransfer.this.session.cancel();
            }
        }).run();
    }

    @Keep
    private void onReceptionPacketRangeLost(long first, long last) {
        // The first and last lost packet numbers are passed through unchanged, and errors from the
        // listener are dropped the same way as in the other callbacks.
        try {
            ((FileTransferController) this.session.listener).onPacketRangeLost(first, last);
        } catch (Exception e) {
        }
    }

    @Keep
    private void onReceptionProgress(float progress, boolean complete) {
        try {
            ((FileTransferController) this.session.listener).onProgress(progress, complete);
        } catch (Exception e) {
        }
    }

    /**
     * The existence check and the native creation both sit under sessionLock, so two callers
     * cannot both get a session. A second call throws until cancel has reset session to null.
     */
    public ReceptionSession createSession(ReceptionListener listener) throws Exception {
        this.sessionLock.lock();
        try {
            if (this.session != null) {
                throw new Exception("Only one session can exist");
            }
            long createReceptionSessionJni = createReceptionSessionJni(this.nativeHandle);
            this.session = new ReceptionSession(createReceptionSessionJni, listener);
        } finally {
            this.sessionLock.unlock();
        }
        return this.session;
    }

    public final native long createReceptionSessionJni(long transferHandle);

    public final native void destroyReceptionSessionJni(long transferHandle, long sessionHandle);

    public final native boolean saveExternalPacketsJni(long sessionHandle, byte[] packets, int length);

    public final native boolean startMulticastReceptionJni(long sessionHandle, long id, byte[] address, int port, byte[] sourceAddress, int mode, byte[] outputPath, long fileSize, int packetSize);

    public final native boolean startUnicastReceptionJni(long sessionHandle, long id, byte[] outputPath, long fileSize, int packetSize);

    public final native boolean verifyPendingPacketsJni(long sessionHandle);

    public class ReceptionSession {
        public boolean cancelled = false;
        /**
         * Zero once cancel has run, which cancel treats as nothing left to destroy.
         */
        public long handle;
        public ReceptionListener listener;
        public Lock stateLock = new ReentrantLock();

        public ReceptionSession(long handle, ReceptionListener listener) {
            this.handle = handle;
            this.listener = listener;
        }

        public void cancel() {
            Log.i("IrmFileTransfer", "Cancelling reception session...");
            this.stateLock.lock();
            // stateLock lets only the first cancel go on. It is released before sessionLock is
            // taken, so the two locks are never held at once.
            boolean alreadyCancelled = this.cancelled;
            if (alreadyCancelled) {
                this.stateLock.unlock();
                return;
            }
            this.cancelled = true;
            this.stateLock.unlock();
            FileTransfer.this.sessionLock.lock();
            try {
                long sessionHandle = this.handle;
                if (sessionHandle == 0) {
                    // nothing to destroy; the cleanup below still runs
                    throw new Exception();
                }
                FileTransfer fileTransfer = FileTransfer.this;
                fileTransfer.destroyReceptionSessionJni(fileTransfer.nativeHandle, sessionHandle);
            } catch (Exception e) {
            } finally {
                // Runs whether the destroy succeeded, failed or was skipped, so the outer slot is
                // freed and this session can no longer reach its listener.
                FileTransfer.this.session = null;
                this.handle = 0L;
                this.listener = null;
                FileTransfer.this.sessionLock.unlock();
            }
        }

        public boolean startMulticast(FileTransferInfo info) {
            try {
                FileTransfer fileTransfer = FileTransfer.this;
                long sessionHandle = this.handle;
                long id = info.transferId;
                String address = info.address;
                // Any exception, such as a null address or file, makes this return false, just
                // like a false result from the native start. The source address is sent as an
                // empty array and the mode as 2.
                return fileTransfer.startMulticastReceptionJni(sessionHandle, id, address.getBytes("UTF-8"), info.port, "".getBytes("UTF-8"), 2, info.file.getAbsolutePath().getBytes("UTF-8"), info.fileSize, info.packetSize);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
