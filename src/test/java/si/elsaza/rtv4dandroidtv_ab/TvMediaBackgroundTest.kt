/*
 * Checks that a TvMediaBackground written to a Parcel and read back through CREATOR equals the
 * original.
 */
package si.elsaza.rtv4dandroidtv_ab

import android.net.Uri
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.elsaza.rtv4dandroidtv_ab.model.TvMediaBackground

@RunWith(RobolectricTestRunner::class)
class TvMediaBackgroundTest {
    @Test
    fun parcelsIdAndUri() {
        val background = TvMediaBackground("b1", Uri.parse("https://tv.example.org/bg.png"))
        val parcel = Parcel.obtain()
        background.writeToParcel(parcel, 0)
        // Rewinds so CREATOR reads from the first byte written.
        parcel.setDataPosition(0)
        assertEquals(background, TvMediaBackground.CREATOR.createFromParcel(parcel))
    }
}
