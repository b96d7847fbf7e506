/*
 * Runs a callback's doAsync off the main thread with AsyncTask and delivers its result to finish
 * on the main thread. The cancelable variant also routes cancellation to cancel. Any exception
 * from doAsync is printed and turned into a null result, so finish must treat null as failure.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.os.AsyncTask;

public class AsyncTool {

    /**
     * Holds static helpers only, so no instances are made.
     */
    private AsyncTool() {
    }

    public static <T> AsyncTask run(AsyncStateChanged<T> asyncStateChanged) {
        // execute starts the task at once. The returned handle lets callers cancel it.
        AsyncTask asyncTask = new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... voids) {
                try {
                    return asyncStateChanged.doAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(T o) {
                super.onPostExecute(o);
                asyncStateChanged.finish(o);
            }
        }.execute();
        return asyncTask;
    }

    public static <T> AsyncTask runWithCancel(AsyncStateChangedWithCancel<T> asyncStateChanged) {
        AsyncTask asyncTask = new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... voids) {
                try {
                    return asyncStateChanged.doAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(T o) {
                super.onPostExecute(o);
                asyncStateChanged.finish(o);
            }

            // When the task is cancelled, AsyncTask calls this on the main thread instead of
            // onPostExecute, so finish is not called in that case.
            @Override
            protected void onCancelled(T t) {
                super.onCancelled(t);
                asyncStateChanged.cancel();
            }
        }.execute();
        return asyncTask;
    }


    public interface AsyncStateChanged<T> {
        T doAsync() throws Exception;

        void finish(T t);
    }

    public interface AsyncStateChangedWithCancel<T> extends AsyncStateChanged<T> {
        void cancel();
    }
}
