/*
 * Keeps the current background resource list for screens that share this ViewModel. Access is
 * synchronized so that readers on other threads see the last value set, and the reference is
 * dropped when the ViewModel is cleared.
 */
package com.bravonex.app.release.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.bravonex.app.resources.background.BackgroundResourceList;

public class BackgroundViewModel extends ViewModel {


    private BackgroundResourceList background;

    public synchronized void setBackground(BackgroundResourceList bg) {
        background = bg;
    }

    public synchronized BackgroundResourceList getBackground() {
        return background;
    }

    private MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> errorLiveData = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        background = null;
    }
}
