package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;

import rx.Observable;
import rx.functions.Func0;

/**
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions, the RxJava 1 line): asks the platform
 * for runtime permissions and emits true once all of them are granted, false otherwise. Granted
 * permissions answer at once; the others are asked through a headless fragment of the activity.
 */
public class RxPermissions {

	static final String TAG = "RxPermissions";

	private final Activity activity;

	public RxPermissions(Activity activity) {
		this.activity = activity;
	}

	private boolean isGranted(String permission) {
		return Build.VERSION.SDK_INT < 23
				|| activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public Observable<Boolean> request(final String... permissions) {
		return Observable.defer(new Func0<Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call() {
				boolean all = true;
				for (String p : permissions) all &= isGranted(p);
				if (all) return Observable.just(true);
				return fragment().request(permissions);
			}
		});
	}

	private RxPermissionsFragment fragment() {
		FragmentManager fm = activity.getFragmentManager();
		RxPermissionsFragment f = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
		if (f == null) {
			f = new RxPermissionsFragment();
			fm.beginTransaction().add(f, TAG).commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		return f;
	}
}
