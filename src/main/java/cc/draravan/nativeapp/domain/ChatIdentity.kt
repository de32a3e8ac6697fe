package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.Pair
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECAlgorithms
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.BigIntegers
import org.json.JSONObject

internal fun now(): String = Instant.now().toString()
internal fun uuid(): String = UUID.randomUUID().toString()

/**
 * URL-safe alphabet without padding; unb64 decodes that same form.
 */
internal fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * Two lowercase hex digits per byte, e.g. -1 gives "ff".
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Example: statement("P", "a" to 1, "b" to null) gives "P\na:1\nb:null".
 */
internal fun statement(prefix: String, vararg fields: Pair<String, Any?>): String =
    prefix + fields.joinToString("") { "\n${it.first}:${it.second}" }

@JvmName("hexOf")
internal fun hex(bytes: ByteArray): String = bytes.hex()

/**
 * This device's chat identity: a secp256k1 key pair whose address is "0x" plus the last 20 bytes
 * of the Keccak-256 of the uncompressed public key. Signatures are recoverable (r, s, v), so a
 * reader learns the signer's address from the statement and the signature alone. Messages are
 * sealed per recipient device: an ephemeral key agrees a secret with the device's public key, and
 * AES-256-GCM carries the payload, its associated data binding sender, recipient, id and group.
 */
class ChatIdentity private constructor(private val secret: BigInteger) {
    private val publicKey = curve.g.multiply(secret).normalize()

    val address: String = addressOf(publicKey)

    /** The published form of this device, the same shape the server lists for every device. */
    val stored: JSONObject get() = obj("address" to address, "publicKey" to "0x" + publicKey.getEncoded(false).hex())

    /** The private key as kept in the vault. */
    internal val exported: String get() = BigIntegers.asUnsignedByteArray(32, secret).hex()

    fun sign(message: String): String {
        val hash = keccak(message.toByteArray(Charsets.UTF_8))
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(secret, curve))
        val (r, rawS) = signer.generateSignature(hash).let { it[0] to it[1] }
        // Only the lower s of the two equivalent values is produced, so a signature has one form.
        val s = if (rawS > curve.n.shiftRight(1)) curve.n - rawS else rawS
        val v = (0..1).first { recover(hash, r, s, it) == publicKey }
        return "0x" + (BigIntegers.asUnsignedByteArray(32, r) + BigIntegers.asUnsignedByteArray(32, s) + byteArrayOf((27 + v).toByte())).hex()
    }

    fun encrypt(payload: JSONObject, recipient: JSONObject, id: String, group: String = ""): JSONObject {
        val to = recipient.str("address").lowercase()
        val key = curve.curve.decodePoint(unhex(recipient.str("publicKey"))).normalize()
        // A key that does not belong to the listed address is refused before anything is sealed.
        require(addressOf(key) == to) { "聊天设备身份无效" }
        val ephemeral = BigIntegers.createRandomInRange(BigInteger.ONE, curve.n - BigInteger.ONE, random)
        val ephemeralKey = curve.g.multiply(ephemeral).normalize().getEncoded(true)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(agree(key, ephemeral, ephemeralKey), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD("$address|$to|$id|$group".toByteArray())
        val envelope = obj(
            "version" to 1, "from" to address, "to" to to, "id" to id, "groupId" to group,
            "key" to ephemeralKey.hex(), "iv" to b64(iv),
            "ciphertext" to b64(cipher.doFinal(payload.toString().toByteArray(Charsets.UTF_8))),
        )
        return envelope.put("signature", sign(envelopeStatement(envelope)))
    }

    /** Opens an envelope sealed for this device; a changed field or a foreign signature throws. */
    fun decrypt(envelope: JSONObject): JSONObject {
        require(envelope.optInt("version") == 1 && envelope.str("to") == address) { "消息不是发给本设备的" }
        require(signer(envelopeStatement(envelope), envelope.str("signature")) == envelope.str("from")) { "消息签名无效" }
        val ephemeralKey = unhex(envelope.str("key"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(agree(curve.curve.decodePoint(ephemeralKey), secret, ephemeralKey), "AES"),
            GCMParameterSpec(128, unb64(envelope.str("iv"))))
        cipher.updateAAD("${envelope.str("from")}|$address|${envelope.str("id")}|${envelope.str("groupId")}".toByteArray())
        return JSONObject(String(cipher.doFinal(unb64(envelope.str("ciphertext"))), Charsets.UTF_8))
    }

    // The key is the SHA-256 of the agreed point's x coordinate and the ephemeral public key.
    private fun agree(point: ECPoint, scalar: BigInteger, ephemeral: ByteArray): ByteArray =
        sha256(BigIntegers.asUnsignedByteArray(32, point.multiply(scalar).normalize().affineXCoord.toBigInteger()) + ephemeral)

    companion object {
        private val curve = SECNamedCurves.getByName("secp256k1").let { ECDomainParameters(it.curve, it.g, it.n, it.h) }
        private val random = SecureRandom()

        fun create(): ChatIdentity = ChatIdentity(BigIntegers.createRandomInRange(BigInteger.ONE, curve.n - BigInteger.ONE, random))

        fun restore(exported: String): ChatIdentity = ChatIdentity(BigInteger(1, unhex(exported)).also {
            require(it > BigInteger.ZERO && it < curve.n)
        })

        /** The address that made [signature] over [message], or "" when it is malformed. */
        fun signer(message: String, signature: String): String = runCatching {
            val bytes = unhex(signature)
            require(bytes.size == 65)
            val point = recover(
                keccak(message.toByteArray(Charsets.UTF_8)),
                BigInteger(1, bytes.copyOfRange(0, 32)), BigInteger(1, bytes.copyOfRange(32, 64)), bytes[64] - 27,
            )
            addressOf(point!!)
        }.getOrDefault("")

        private fun envelopeStatement(envelope: JSONObject) = statement(
            "DRARAVAN_CHAT_ENVELOPE_V1", "from" to envelope.str("from"), "to" to envelope.str("to"),
            "id" to envelope.str("id"), "groupId" to envelope.str("groupId"), "key" to envelope.str("key"),
            "iv" to envelope.str("iv"), "ciphertext" to envelope.str("ciphertext"),
        )

        private fun keccak(bytes: ByteArray): ByteArray =
            KeccakDigest(256).run { update(bytes, 0, bytes.size); ByteArray(32).also { doFinal(it, 0) } }

        private fun addressOf(point: ECPoint): String =
            "0x" + keccak(point.normalize().getEncoded(false).copyOfRange(1, 65)).copyOfRange(12, 32).hex()

        private fun unhex(text: String): ByteArray = text.removePrefix("0x").let { value ->
            require(value.length % 2 == 0 && value.all { it in "0123456789abcdefABCDEF" })
            ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }

        // Public key recovery (SEC 1, 4.1.6) for the lower x candidates, which is all s > 0 needs.
        private fun recover(hash: ByteArray, r: BigInteger, s: BigInteger, v: Int): ECPoint? {
            if (v !in 0..1 || r.signum() <= 0 || r >= curve.n || s.signum() <= 0 || s >= curve.n) return null
            val point = runCatching {
                curve.curve.decodePoint(byteArrayOf((2 + v).toByte()) + BigIntegers.asUnsignedByteArray(32, r))
            }.getOrNull() ?: return null
            val inverse = r.modInverse(curve.n)
            val e = BigInteger(1, hash).mod(curve.n)
            return ECAlgorithms.sumOfTwoMultiplies(
                curve.g, (curve.n - e).mod(curve.n).multiply(inverse).mod(curve.n), point, s.multiply(inverse).mod(curve.n),
            ).normalize().takeUnless { it.isInfinity }
        }
    }
}
