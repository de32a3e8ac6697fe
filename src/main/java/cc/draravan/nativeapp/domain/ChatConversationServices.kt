package cc.draravan.nativeapp.domain
