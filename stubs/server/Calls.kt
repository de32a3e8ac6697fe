package cc.draravan.stub

internal fun calls(server: BackendServer) {
}
