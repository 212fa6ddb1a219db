/*
 * Contract with one method, loadList, that implementers provide to load their list.
 */
package com.torrevo.dstmbbplus.interfaces;

public interface IDSTMBBFragmentBase {

    public abstract void loadList();

}
