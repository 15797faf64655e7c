package com.bravevel.nakamichi_application_260.view;

/**
 * SelectionListener
 * <p>
 * 选择监听器
 */
public interface SelectionListener {

    /**
     * 索引改变
     */
    public abstract void onIndicesChanged(int[] indices);

    /**
     * 已清除
     */
    public abstract void onCleared();
}
