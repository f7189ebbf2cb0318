package com.dradetor.api.v3.library;

/**
 * 由视图实现，GestureHandler通过它取得、读取和更新被拖动的模型
 */
public interface ViewCallback {
    /** 触摸开始时被拖动的模型，没有则返回null */
    Object resolveModel(RenderContext renderContext);

    /** 选中模型时调用；松开时model为null */
    void prepareModel(Object model, RenderContext renderContext);

    /** 把模型当前的位置、缩放和角度写入params */
    void drawModel(Object model, DrawParams params);

    /** 把手势得出的位置、缩放和角度写回模型 */
    boolean updateBounds(Object model, DrawParams params, RenderContext renderContext);
}
