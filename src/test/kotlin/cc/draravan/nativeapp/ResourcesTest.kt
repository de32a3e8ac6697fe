package cc.draravan.nativeapp

import cc.draravan.nativeapp.domain.LegalDocuments
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun legalDocumentsLoadFromAssets() {
        val text = RuntimeEnvironment.getApplication().assets.open(LegalDocuments.assetName).bufferedReader().readText()
        val documents = LegalDocuments.decode(text)
        assertEquals(LegalDocuments.documentKeys.toSet(), LegalDocuments.documentKeys.filter { documents.has(it) }.toSet())
    }
}
