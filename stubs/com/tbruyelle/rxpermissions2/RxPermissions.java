/*
 * Stand-in for RxPermissions, which no registry serves: request(..) emits true when every permission
 * is granted, asking the user through a headless fragment where one is not granted yet.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Unlike RxPermissions, which asks only once the returned Observable is subscribed, this stub
     * asks at once during the call, and its PublishSubject passes the answer only to subscribers
     * already present when it arrives.
     */
    public Observable<Boolean> request(String... permissions) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
        }
        if (allGranted(results)) {
            return Observable.just(true);
        }
        RequestFragment fragment = new RequestFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(permissions, 1);
        return fragment.result;
    }

    static boolean allGranted(int[] results) {
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static class RequestFragment extends Fragment {
        final PublishSubject<Boolean> result = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commit();
            result.onNext(grantResults.length > 0 && allGranted(grantResults));
            result.onComplete();
        }
    }
}
