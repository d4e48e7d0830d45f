package com.prirovio.modules.metrics.exporter;

/**
 * 只做标识作用，不做其他用处
 */
class AccessMarker {
}
