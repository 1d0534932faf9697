package org.telnolia.model;

/**
 * Validador de RUT; los validadores EK usan su nombre como etiqueta de log.
 */
public class EKModelRutValidator {
}
