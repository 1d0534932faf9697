package org.telnolia.model;

import org.compiere.model.MSysConfig;
import org.compiere.model.PO;

/**
 * Base de los validadores EK: cada chequeo se ejecuta salvo que la
 * configuracion del sistema (AD_SysConfig) lo desactive para el cliente/organizacion
 * del registro. Nombre de la configuracion: EK_VALIDATION_ + clave (Y/N, por defecto Y).
 */
public abstract class AbstractValidatingEKModel {

	/** Prefijo de las claves en AD_SysConfig */
	public static final String SYSCONFIG_PREFIX = "EK_VALIDATION_";

	protected boolean isValidationEnabled(String key, PO po) {
		return MSysConfig.getBooleanValue(SYSCONFIG_PREFIX + key, true, po.getAD_Client_ID(), po.getAD_Org_ID());
	}
}
