package com.evsator.tbit.flutter_tbit

import packet.protocol.AdConfig
import java.util.Properties

/**
 * The protocol settings of the vehicle locks, read from secret_protocol.properties beside this
 * class: the advertising key, how many advertised bytes it masks, and the polynomial of the packet
 * CRC16 (reflected), whose 256-entry table is derived here.
 */
class SecretProtocolAdapter : AdConfig() {
    private val settings = Properties().apply {
        SecretProtocolAdapter::class.java.getResourceAsStream("secret_protocol.properties")!!.use { load(it) }
    }

    override fun getAdKey(): CharArray = settings.getProperty("adKey").toCharArray()

    override fun getMaxAdEncryptedCount(): Int = settings.getProperty("maxAdEncryptedCount").toInt()

    override fun getPacketCrcTable(): IntArray {
        val polynomial = Integer.decode(settings.getProperty("crcPolynomial"))
        return IntArray(256) { index ->
            var crc = index
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor polynomial else crc ushr 1 }
            crc
        }
    }
}
