package com.telnolin.myutils.loadingdialog

/**
 * The manager keeps no reference to the dialogs it hands out.
 */
object LoadingDialogManager {
    /**
     * Each call returns a new dialog; create(Context) must be called on it before show.
     */
    fun createLoadingDialog(): ILoadingDialog = LoadingDialogImpl()
}
