package com.valronix.util.diagnostic;

/** How serious a diagnostic is. */
public enum DiagnosticLevel {
  Error,
  Warning
}
