package com.epapyrus.plugpdf.core;

/**
 * Stand-in for PlugPDF's exception with the nested types that the app catches.
 */
public class PlugPDFException extends RuntimeException {

    public PlugPDFException() {
    }

    public PlugPDFException(Throwable cause) {
        super(cause);
    }

    public static class WrongPassword extends PlugPDFException {
    }

    public static class InvalidLicense extends PlugPDFException {
    }

    public static class LicenseWrongProductVersion extends PlugPDFException {
    }

    public static class LicenseTrialTimeOut extends PlugPDFException {
    }

    public static class LicenseUnusableOS extends PlugPDFException {
    }

    public static class LicenseMismatchAppID extends PlugPDFException {
    }
}
