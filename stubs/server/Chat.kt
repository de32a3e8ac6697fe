package cc.draravan.stub

internal fun chatEndpoints(server: BackendServer) {
}
