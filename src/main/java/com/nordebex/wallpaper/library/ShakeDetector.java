/*
 * Detects shakes from accelerometer readings and calls the registered OnShakeListener instances.
 * Construct it with a threshold, call start() to register with SensorManager at game rate, and
 * call stop() to unregister. onSensorChanged processes at most one reading per 100 ms. It measures
 * how far the x, y, z vector moved since the last processed reading, divides by the elapsed
 * milliseconds and scales the result. When that value is above shakeThreshold and stopshake is
 * true, it calls notifyListeners.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * 摇一摇检测
 *
 */
public class ShakeDetector implements SensorEventListener {
    /**
     * 前进速度的门槛值
     */
    public int shakeThreshold = 800;

    /**
     * 传感器间隔多少毫秒读取一次，单位毫秒
     */
    static final int UPDATE_INTERVAL = 100;

    /**
     * 上次读取传感器是在什么时候，单位毫秒
     */
    long mLastUpdateTime;

    /**
     * 上次读取时x，y，z的值
     */
    float mLastX, mLastY, mLastZ;

    /**
     * 是否正在检测摇晃
     */
    boolean stopshake = false;

    /**
     * Android系统上下文，系统服务管理等
     */
    Context mContext;

    /**
     * 系统传感器管理器
     */
    SensorManager mSensorManager;

    /**
     * 摇一摇监听器列表
     */
    ArrayList<OnShakeListener> mOnShakeListener;

    /**
     * 构造方法，传入Context，之后摇一摇都可以直接在这个Context上下文环境中处理， 如跳转之类的事情
     *
     * @param context         Android系统上下文
     * @param shakestrength   摇动的力度
     */
    public ShakeDetector(Context context, int shakestrength) {
        // The argument replaces the default threshold of 800. The println writes the value to
        // standard output.
        mContext = context;
        shakeThreshold = shakestrength;
        System.out.println(shakeThreshold + "shakeThreshold");
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mOnShakeListener = new ArrayList<ShakeDetector.OnShakeListener>();
    }

    /**
     * 设置摇一摇的监听器，只有设置了才会调用监听器
     *
     * @param li 摇一摇的监听器
     */
    public void registerOnShakeListener(OnShakeListener li) {
        // 如果原来已经有了这个监听器，那么不再重复设置
        if (mOnShakeListener.contains(li)) {
        } else {
            // List.contains uses equals, so a listener that is already registered is not added
            // again.
            mOnShakeListener.add(li);
        }
    }

    /**
     * 当不需要监听摇一摇的时候，取消正在监听的这个监听器
     *
     * @param li 摇一摇监听器
     */
    public void unregisterOnShakeListener(OnShakeListener li) {
        mOnShakeListener.remove(li);
    }

    /**
     * 启动摇一摇功能
     */
    public boolean start() {

        if (mSensorManager != null) {

            Sensor sensor = mSensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (sensor != null) {
                // Unregistering first means a second call to start does not register this listener
                // twice.
                mSensorManager.unregisterListener(this);

                boolean isSuccess = mSensorManager.registerListener(this,
                        sensor,
                        SensorManager.SENSOR_DELAY_GAME);
                // stopshake is set true, enabling notifications, even when registerListener
                // returns false.
                stopshake = true;
                return isSuccess;
            }
        }
        // Returns false when there is no SensorManager or no accelerometer.
        return false;
    }

    /**
     * 停止检测摇晃，一定要调用stop方法来停止监听，不然会一直消耗系统资源
     */
    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        stopshake = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // 现在检测时间
        long currentTime = System.currentTimeMillis();
        // 和上次检测时间的时间差
        long diffTime = (currentTime - mLastUpdateTime);
        // 如果还没到检测的时机，则不继续下面的步骤
        if (diffTime < UPDATE_INTERVAL) {
            return;
        }

        // 赋值，为了下次计算方便
        mLastUpdateTime = currentTime;

        // 本次读取传感器的xyz的值
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // 计算本次读取的值和上次的差值
        float deltaX = x - mLastX;
        float deltaY = y - mLastY;
        float deltaZ = z - mLastZ;

        // The last values are saved before the threshold test, so the next delta is measured from
        // this reading whether or not it triggered. On the first event mLastUpdateTime is 0, so
        // diffTime is huge and the speed is close to zero, which prevents a false trigger from the
        // initial jump from 0 to gravity.
        mLastX = x;
        mLastY = y;
        mLastZ = z;

        // 计算两点的距离
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY
                + deltaZ * deltaZ);

        // 计算两点的速度
        float speed = (float) ((distance / diffTime) * 10000);

        // 如果大于速度的门槛值，通知监听器
        if (speed > shakeThreshold) {
            // Example: a change of magnitude 10 over 100 ms gives 10 / 100 × 10000 = 1000, which
            // is above the default 800 and triggers. A change of 5 gives 500 and does not.
            if (stopshake) notifyListeners();
        }
    }

    /**
     * 通知所有的监听器
     */
    private void notifyListeners() {
        // Registering or unregistering a listener from inside onShake changes the list during this
        // for-each loop, and ArrayList's iterator will throw ConcurrentModificationException.
        for (OnShakeListener li : mOnShakeListener) {
            li.onShake();
        }

    }

    /**
     * 摇一摇监听器
     */
    public interface OnShakeListener {
        /**
         * 摇一摇的方法
         */
        public void onShake();
    }
}
