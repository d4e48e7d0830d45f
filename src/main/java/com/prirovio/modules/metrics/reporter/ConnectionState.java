/*
 * Package-private enum with two connection states, CONN_OK and CONN_NOK.
 */
package com.prirovio.modules.metrics.reporter;

enum ConnectionState {
    CONN_OK,
    CONN_NOK
}
