/*
 * Summarises the first two non-skipped fingers of an event for GestureHandler. With one finger it
 * records that finger's position; with two it records their midpoint, distance, and the angle of
 * the line between them. For example, (0,0) and (30,40) give midpoint (15,20) and distance 50.
 */
package com.dradetor.api.v3.library;

import android.view.MotionEvent;

/**
 * 一次触摸的状态：手指中点、前两指的距离和连线角度(弧度)、手指数
 */
public class RenderContext {
    float x, y, distance, angle;
    int count;

    /**
     * 读取event中的手指，跳过下标为skip的手指(正在抬起的那只，-1表示不跳过)
     */
    void set(MotionEvent event, int skip) {
        float[] px = new float[2], py = new float[2];
        count = 0;
        for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
            if (i == skip) continue;
            px[count] = event.getX(i);
            py[count] = event.getY(i);
            count++;
        }
        // With one finger, distance and angle keep their previous values; with none, x and y do
        // too. GestureHandler reads distance and angle only when count is 2.
        if (count == 2) {
            x = (px[0] + px[1]) / 2;
            y = (py[0] + py[1]) / 2;
            distance = (float) Math.hypot(px[1] - px[0], py[1] - py[0]);
            angle = (float) Math.atan2(py[1] - py[0], px[1] - px[0]);
        } else if (count == 1) {
            x = px[0];
            y = py[0];
        }
    }

    void set(RenderContext other) {
        x = other.x;
        y = other.y;
        distance = other.distance;
        angle = other.angle;
        count = other.count;
    }
}
