package com.jalmetro.mcp2210;

/**
 * Results of MCP2210.open; SUCCESS must stay first, as its ordinal 0 is EloMcp2210Api.RET_SUCCESS.
 */
public enum Constants {
    SUCCESS,
    NO_USB_PERMISSION,
    DEVICE_NOT_FOUND,
    OPEN_FAILED
}
