package com.tbruyelle.rxpermissions;

import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Stand-in part of RxPermissions: the headless fragment that makes the platform's permission
 * request and turns its answer into the emitted result (true when every permission is granted).
 */
public class RxPermissionsFragment extends Fragment {

	private final Map<Integer, PublishSubject<Boolean>> pending = new HashMap<>();
	private int nextCode = 42;

	Observable<Boolean> request(String[] permissions) {
		PublishSubject<Boolean> subject = PublishSubject.create();
		int code = nextCode++;
		pending.put(code, subject);
		requestPermissions(permissions, code);
		return subject;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PublishSubject<Boolean> subject = pending.remove(requestCode);
		if (subject == null) return;
		boolean granted = permissions.length > 0;
		for (String p : permissions) {
			granted &= getActivity().checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
		}
		subject.onNext(granted);
		subject.onCompleted();
	}
}
