/*
 * Base fragment that reports page start and end to Umeng's MobclickAgent in onResume and onPause,
 * using the subclass's getPageName. runOnMainThread calls onMainThreadRun directly when already on
 * the main thread. Otherwise it posts a TaskRunnable with code 3 to the handler held by
 * MainThreadHelper.handlerHelper.
 */
package com.zalreza.solbelia.base;

import app.common.ObjectHolder;

import app.task.TaskRunnable;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.umeng.analytics.MobclickAgent;

import app.ui.MainThreadHelper;

public abstract class BaseFragment extends Fragment {
    public void onMainThreadRun() {
    }

    public final void runOnMainThread() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            onMainThreadRun();
            return;
        }
        // The holder's value is cast to Handler; from a background thread the work is only posted,
        // so it runs after this method returns.
        ObjectHolder holder = MainThreadHelper.handlerHelper;
        ((Handler) holder.value).post(new TaskRunnable(3, this));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
    }

    public abstract String getPageName();
}
