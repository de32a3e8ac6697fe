/*
 * Converts between decimal text and integer atomic-unit strings for a given number of decimals, 0
 * to 18, rejecting commas, signs and exponents.
 */
package cc.draravan.nativeapp.domain

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.text.Regex

/** Converts decimal token amounts to and from integer atomic units. */
object AtomicAmount {
    fun parse(value: String, decimals: Int): String {
        require(decimals in 0..18 && value.trim().matches(Regex("[0-9]+(?:\\.[0-9]+)?"))) {
            "请输入有效金额，不支持逗号或科学计数法"
        }
        val amount = BigDecimal(value.trim())
        require(amount.signum() > 0) { "金额必须大于 0" }
        // UNNECESSARY throws when digits remain past the allowed decimals, so 1.234 with 2
        // decimals fails while 1.50 gives 150.
        return try {
            amount.movePointRight(decimals)
                .setScale(0, RoundingMode.UNNECESSARY)
                .toBigIntegerExact()
                .toString()
        } catch (e: ArithmeticException) {
            throw IllegalArgumentException("金额最多支持 $decimals 位小数")
        }
    }

    /**
     * Any invalid input, such as a non-numeric value or out-of-range decimals, shows a dash; 150
     * with 2 decimals shows 1.5.
     */
    fun display(value: String, decimals: Int): String = runCatching {
        require(decimals in 0..18)
        BigDecimal(value).movePointLeft(decimals).stripTrailingZeros().toPlainString()
    }.getOrDefault("—")
}
