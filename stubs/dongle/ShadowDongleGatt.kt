// Stands in for the dongle's side of a GATT link: Robolectric shadow of BluetoothGatt whose writes reach Dongle.
package stubs.dongle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class ShadowDongleGatt : ShadowBluetoothGatt() {
    @RealObject private lateinit var real: BluetoothGatt

    /** Each written chunk goes to the dongle; answers come back through onCharacteristicChanged. */
    @Implementation(minSdk = 33)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        Dongle.onWrite(real, characteristic, value)
        return 0 // BluetoothStatusCodes.SUCCESS
    }
}
