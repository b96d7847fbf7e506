/*
 * Shows copy progress in four text views, fed by messages and by its own timer. Message code 1
 * sets the current path, 2 sets the total size, 3 adds a byte count and recomputes the percentage,
 * and 4 shows a speed string. Every 100 ms a timer thread posts code 4 with the bytes copied since
 * the previous tick, scaled to a per-second rate. The constructor calls reset(), which starts the
 * timer, and stop() ends it.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class ExplorePasteHandler extends Handler {
    private TextView tv_copy_path;
    private TextView tv_copy_sum_size;
    private TextView tv_copy_progress;
    private TextView tv_copy_speed;
    long sumSize;
    /**
     * volatile because the timer thread reads it while handleMessage adds to it.
     */
    volatile long downloadedSum;

    public ExplorePasteHandler(TextView tv_copy_path, TextView tv_copy_sum_size, TextView tv_copy_progress, TextView tv_copy_speed) {
        this.tv_copy_path = tv_copy_path;
        this.tv_copy_sum_size = tv_copy_sum_size;
        this.tv_copy_progress = tv_copy_progress;
        this.tv_copy_speed = tv_copy_speed;

        reset();
    }

    public void reset() {
        sumSize = 0;
        downloadedSum = 0;
        lastSecondDownloaded = 0;
        timer = new Timer();
        // a TimerTask can only be scheduled once, so each run needs a fresh one
        timerTask = createSpeedTask();
        // Runs with no delay and a 100 ms period. The rate calculation in createSpeedTask depends
        // on this period.
        timer.schedule(timerTask, 0, 100);
    }

    public void stop() {
        // A cancelled Timer can't be rescheduled, so it is dropped here and reset() creates a new
        // one.
        timer.cancel();
        timer = null;
    }

    Timer timer;
    long lastSecondDownloaded;
    TimerTask timerTask;

    // posts the copy speed every 100 ms
    private TimerTask createSpeedTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 4;
                // Bytes copied since the previous tick, times 10, give bytes per second for a 100
                // ms tick. For example, 51200 bytes since the last tick is shown as the size of
                // 512000 followed by /s.
                message.obj = LocalFileTool.longSizeToStringSize((downloadedSum - ExplorePasteHandler.this.lastSecondDownloaded) * 10) + "/s";
                sendMessage(message);
                ExplorePasteHandler.this.lastSecondDownloaded = downloadedSum;
            }
        };
    }


    @Override
    public void handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case 1:
                tv_copy_path.setText(msg.obj.toString());
                break;
            case 2:
                // The total is stored so that code 3 can compute the percentage from it.
                sumSize = new Long(msg.obj.toString());
                tv_copy_sum_size.setText(LocalFileTool.longSizeToStringSize(sumSize));
                break;
            case 3:
                downloadedSum += new Long(msg.obj.toString());
                // A zero total shows 100%. Otherwise the ratio is rounded half-up to two places;
                // for example, 1 of 3 bytes gives 33.33%.
                tv_copy_progress.setText(sumSize == 0 ? "100%" : new BigDecimal((double) downloadedSum / sumSize * 100.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "%");
                break;
            case 4:
                tv_copy_speed.setText(msg.obj.toString());
                break;
        }
        super.handleMessage(msg);
    }
}
