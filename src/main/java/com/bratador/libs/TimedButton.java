/*
 * A button that runs a countdown when clicked. startCount disables it and starts a thread that,
 * once a second, posts the seconds left to a Handler. The Handler updates the label, and at zero
 * it restores the saved label and re-enables the button. setOnClickListener keeps the button
 * itself as the registered View listener and stores any other listener. onClick therefore calls
 * that listener first and then starts the count, unless auto start is off. Detaching the view
 * interrupts the thread.
 */
package com.bratador.libs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class TimedButton extends Button implements View.OnClickListener {
    /**
     * Total seconds of a countdown, read each time startCount runs, so setLenght affects only the
     * next count.
     */
    private int lenght = 60;
    private String textafter = "秒后重新获取";
    private String textbefore = "点击获取验证码";
    private OnClickListener mOnclickListener;
    /**
     * When false, a click only forwards to the stored listener, and startCount must be called
     * directly.
     */
    private	boolean autoStartWhenClicked = true;

    private Thread thread;

    public TimedButton(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public TimedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * Created with no Looper argument, so it binds to the thread that builds the button, normally
     * the UI thread; the counting thread reaches the view only through it, with the seconds left
     * in arg1.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Zero ends the count: the label saved by startCount comes back and clicks are
            // accepted again.
            if (msg.arg1 == 0) {
                TimedButton.this.setEnabled(true);
                TimedButton.this.setText(textbefore);
            } else {
                TimedButton.this.setText(msg.arg1 + textafter);
            }
        }
    };

    public void startCount() {
        // The label shown at the start of the count is what returns at zero, so a label set while
        // counting is not kept.
        this.textbefore = getText().toString();
        setText(lenght + textafter);
        setEnabled(false);

        thread = new Thread() {
            // Remaining time is measured against the wall clock, not by counting sleeps; with
            // length 60 and 2400 ms elapsed, 60 - 2400/1000 gives 58.
            int count = lenght;
            long start = System.currentTimeMillis();

            @Override
            public void run() {
                while (!interrupted()) {
                    int timelength = (int) (count - (System.currentTimeMillis() - start) / 1000);
                    Message m = Message.obtain(handler, 0, timelength, 0);
                    // Sent before the end test so the final value also reaches the handler.
                    m.sendToTarget();

                    if (timelength <= 0) {
                        break;
                    }
                    try {
                        // An interrupt during sleep throws and clears the flag, so the loop
                        // condition alone would not see it.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * 为了设置的点击事件不影响到自动启动内部事件
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Both constructors pass this, so the button stays the real View listener and any other
        // listener is kept for onClick.
        if (l instanceof TimedButton) {
            super.setOnClickListener(l);
        } else {
            this.mOnclickListener = l;
        }
    }

    @Override
    public void onClick(View v) {
        // The user listener runs before the count starts, while the button is still enabled with
        // its old label.
        if (mOnclickListener != null) {
            mOnclickListener.onClick(v);
        }
        if(!autoStartWhenClicked){
            return;
        }else{
            startCount();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // thread is non-null once any count has started and is never cleared, so this restore also
        // runs after a finished count.
        if (thread != null) {
            thread.interrupt();
            // The stopped count sends no last message, so the button is made ready here.
            handler.removeCallbacksAndMessages(null);
            setEnabled(true);
            setText(textbefore);
        }
        super.onDetachedFromWindow();
    }

    /**
     * 设置秒数后的文字，默认 “秒后重新获取”
     */
    public TimedButton setTextAfter(String textafter) {
        this.textafter = textafter;
        return this;
    }

    /**
     * 设置总时长，单位秒，默认 60
     */
    public TimedButton setLenght(int lenght) {
        this.lenght = lenght;
        return this;
    }

    public TimedButton setAutoStartCount(boolean autoStart){
        this.autoStartWhenClicked = autoStart;
        return this;
    }

}
