package cc.draravan.stub

internal fun config(server: BackendServer) {
}
