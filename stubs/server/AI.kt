package cc.draravan.stub

internal fun ai(server: BackendServer) {
}
