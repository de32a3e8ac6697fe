package cc.draravan.stub

internal fun meetings(server: BackendServer) {
}
