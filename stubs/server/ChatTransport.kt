package cc.draravan.stub

internal fun chatTransport(server: BackendServer) {
}
