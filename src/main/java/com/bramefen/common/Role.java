/*
 * Enumerates the three application roles: owner, pharmacist and cashier.
 */
package com.bramefen.common;

/**
 * Application roles.
 */
public enum Role {

	OWNER,

	PHARMACIST,

	CASHIER

}
