package cc.draravan.stub

internal fun social(server: BackendServer) {
}
