package cc.draravan.stub

internal fun payments(server: BackendServer) {
}
