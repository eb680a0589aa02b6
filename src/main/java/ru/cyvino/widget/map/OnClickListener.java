/*
 * Callback that receives the clicked item's identifier as a long.
 */
package ru.cyvino.widget.map;

public interface OnClickListener {
    void onClickItem(long taskId);
}
