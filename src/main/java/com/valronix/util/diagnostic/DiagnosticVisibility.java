package com.valronix.util.diagnostic;

/** Where a diagnostic is shown: on the status page and in the CLI summary table. */
public final class DiagnosticVisibility {
  private final boolean statusPage;
  private final boolean cliSummaryTable;

  private DiagnosticVisibility(boolean statusPage, boolean cliSummaryTable) {
    this.statusPage = statusPage;
    this.cliSummaryTable = cliSummaryTable;
  }

  /** Shown everywhere. */
  static DiagnosticVisibility shown() {
    return new DiagnosticVisibility(true, true);
  }

  public Builder toBuilder() {
    return new Builder(this);
  }

  /** Builds a changed copy of a visibility. */
  public static final class Builder {
    private boolean statusPage;
    private boolean cliSummaryTable;

    private Builder(DiagnosticVisibility visibility) {
      statusPage = visibility.statusPage;
      cliSummaryTable = visibility.cliSummaryTable;
    }

    public Builder setStatusPage(boolean statusPage) {
      this.statusPage = statusPage;
      return this;
    }

    public Builder setCliSummaryTable(boolean cliSummaryTable) {
      this.cliSummaryTable = cliSummaryTable;
      return this;
    }

    public DiagnosticVisibility build() {
      return new DiagnosticVisibility(statusPage, cliSummaryTable);
    }
  }
}
