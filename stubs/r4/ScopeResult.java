// Stand-in for the card company's OAuth SDK (r4.ScopeResult, a result of one of its server calls), written from
// its caller com.belrelor.oauth.MainActivity. (r4 also holds the EUM stand-ins; the names don't meet.)
package r4;

public class ScopeResult {

}
