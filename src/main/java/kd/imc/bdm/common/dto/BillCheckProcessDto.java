// Options of a bill validation run: issue is true when the bills are validated for issuing.
package kd.imc.bdm.common.dto;

public class BillCheckProcessDto {
    private final Boolean issue;

    public BillCheckProcessDto(Boolean issue) {
        this.issue = issue;
    }

    public Boolean getIssue() {
        return issue;
    }
}
