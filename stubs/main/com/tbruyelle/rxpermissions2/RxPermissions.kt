/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves: only
 * the member this project calls, written for it.
 */
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    /**
     * Emits true when every permission is granted; otherwise asks the system and emits whether
     * the user granted them all.
     */
    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(true)
        }
        val fragment = PermissionsFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, PermissionsFragment::class.java.name).commitNow()
        fragment.requestPermissions(permissions, 42)
        return fragment.result
    }

    /** Receives the system's answer to the request. */
    class PermissionsFragment : Fragment() {
        val result: PublishSubject<Boolean> = PublishSubject.create()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            result.onComplete()
        }
    }
}
