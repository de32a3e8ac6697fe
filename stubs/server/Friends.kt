package cc.draravan.stub

internal fun friends(server: BackendServer) {
}
