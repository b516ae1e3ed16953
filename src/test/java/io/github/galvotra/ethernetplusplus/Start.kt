package io.github.galvotra.ethernetplusplus

import android.app.Activity
import io.github.galvotra.ethernetplusplus.wear.WearMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the phone or the watch program under Robolectric, the host here, and prints every text its
 * screen shows. Not part of the test run: mvn -q test -Dtest='Start#phone' (or 'Start#watch').
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun phone() = show(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Test fun watch() = show(Robolectric.buildActivity(WearMainActivity::class.java).setup().get())

    private fun show(activity: Activity) = texts(activity.window.decorView).forEach(::println)
}
