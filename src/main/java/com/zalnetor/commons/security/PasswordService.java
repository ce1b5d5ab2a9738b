/*
 * Implements the Moqui password services: it generates a random password that follows the
 * user-facade password policy, checks a supplied password against the current user's stored hash,
 * and issues and checks one-time codes. Each method reads its inputs from the context stack and
 * the current user. Failures are reported as localized errors on the message facade, not as
 * exceptions, and each method returns a map; only generatePassword puts a value in it. One-time
 * codes are stored per user and source app as SHA-256 hex, with an expiry and an attempt counter.
 * Generating a code replaces any existing one, and a successful validation deletes it.
 */
package com.zalnetor.commons.security;

import com.zalnetor.commons.party.util.ContactMechType;
import com.zalnetor.commons.util.ContextUtil;
import com.zalnetor.commons.util.StringUtil;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.util.SimpleByteSource;
import org.moqui.context.ExecutionContext;
import org.moqui.context.L10nFacade;
import org.moqui.context.MessageFacade;
import org.moqui.context.UserFacade;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityList;
import org.moqui.entity.EntityValue;
import org.moqui.impl.context.ExecutionContextFactoryImpl;
import org.moqui.service.ServiceFacade;
import org.moqui.util.ContextStack;
import org.moqui.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state; every method works only on the ExecutionContext passed in plus the
 * shared random source and logger.
 */
public class PasswordService {

  // cryptographically strong source for generated passwords
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Reads minimum length, digits and symbols from the framework's password configuration, with
   * defaults of 8, 1 and 1. For example, min-length 10 and min-digits 2 give 2 digits, 1 symbol
   * and 7 letters, concatenated and then shuffled.
   */
  public Map<String, Object> generatePassword(ExecutionContext ec) {
    String logId = ContextUtil.getLogId(ec);
    logger.debug(String.format("[%s] Generating password ...", logId));

    ExecutionContextFactoryImpl ecfi = (ExecutionContextFactoryImpl) ec.getFactory();
    MNode passwordNode = ecfi.getConfXmlRoot().first("user-facade").first("password");

    int minLength = 8;
    String minLengthStr = passwordNode.attribute("min-length");
    if (minLengthStr != null) {
      minLength = Integer.parseInt(minLengthStr);
    }
    int minDigits = 1;
    String minDigitsStr = passwordNode.attribute("min-digits");
    if (minDigitsStr != null) {
      minDigits = Integer.parseInt(minDigitsStr);
    }
    int minOthers = 1;
    String minOthersStr = passwordNode.attribute("min-others");
    if (minOthersStr != null) {
      minOthers = Integer.parseInt(minOthersStr);
    }

    StringBuilder builder = new StringBuilder();
    // A start and end of 0 mean the full character range, and letters=false with numbers=true
    // restricts the output to digits.
    builder.append(RandomStringUtils.random(minDigits, 0, 0, false, true, null, SECURE_RANDOM));
    // Because an explicit character array is given, characters are drawn only from these five
    // symbols.
    builder.append(RandomStringUtils.random(minOthers, 0, 0, false, false, "!@#*-".toCharArray(), SECURE_RANDOM));
    // Fills the rest of the length with letters only. The configuration must keep minDigits +
    // minOthers at or below minLength, since a negative count makes RandomStringUtils throw
    // IllegalArgumentException; a count of zero adds nothing.
    builder.append(RandomStringUtils.random(minLength - minDigits - minOthers, 0, 0, true, false, null, SECURE_RANDOM));
    // Without reordering, every password would start with its digits followed by its symbols.
    String password = StringUtil.shuffle(builder.toString());

    Map<String, Object> outParams = new HashMap<>();
    outParams.put("password", password);
    return outParams;
  }

  /**
   * Checks the context "password" against the logged-in user's stored credentials. Success and
   * failure both return an empty map, so callers must inspect the message facade for errors.
   */
  public Map<String, Object> validatePassword(ExecutionContext ec) {
    ContextStack cs = ec.getContext();
    MessageFacade mf = ec.getMessage();
    L10nFacade lf = ec.getL10n();
    UserFacade uf = ec.getUser();

    String userId = uf.getUserId();
    String password = (String) cs.getOrDefault("password", null);

    String logId = ContextUtil.getLogId(ec);
    logger.debug(String.format("[%s] Validating password ...", logId));
    logger.debug(String.format("[%s] \tParam userId=%s", logId, userId));
    logger.debug(String.format("[%s] \tParam password=****", logId));

    // The blank check runs before the account lookup, so an empty password is reported as
    // PASSWORD_REQUIRED even when no user is logged in.
    if (StringUtils.isBlank(password)) {
      mf.addError(lf.localize("PASSWORD_REQUIRED"));
      logger.error(String.format("[%s] Password is blank", logId));
      return new HashMap<>();
    }

    EntityValue userAccount = uf.getUserAccount();
    if (userAccount == null) {
      mf.addError(lf.localize("USER_NOT_FOUND"));
      logger.error(String.format("[%s] User not found", logId));
      return new HashMap<>();
    }

    String username = userAccount.getString("username");
    String currentPassword = userAccount.getString("currentPassword");
    String passwordSalt = userAccount.getString("passwordSalt");
    String passwordHashType = userAccount.getString("passwordHashType");
    String passwordBase64 = userAccount.getString("passwordBase64");

    // 1.) create login token
    UsernamePasswordToken token = new UsernamePasswordToken(username, password);

    // 2.) create authentication info
    SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(username, currentPassword,
        passwordSalt == null ? null : new SimpleByteSource(passwordSalt), "moquiRealm");

    // 3.) obtain credential matcher instance
    ExecutionContextFactoryImpl ecfi = (ExecutionContextFactoryImpl) ec.getFactory();
    // The matcher is chosen by the account's hash type and by whether its hash is stored
    // Base64-encoded ("Y"). The salt wrapped in the authentication info lets the matcher hash the
    // input with the same salt as the stored value.
    CredentialsMatcher matcher = ecfi.getCredentialsMatcher(passwordHashType,
        StringUtils.equals(passwordBase64, "Y"));

    // 4.) perform authentication
    if (!matcher.doCredentialsMatch(token, info)) {
      mf.addError(lf.localize("PASSWORD_INCORRECT"));
      logger.error(String.format("[%s] Password does not match stored value", logId));
      return new HashMap<>();
    }

    logger.debug(String.format("[%s] Password validated successfully", logId));
    return new HashMap<>();
  }

  /**
   * Keeps at most one code per user and source app. It sends the plain code to the user's
   * currently valid contact mechanisms: by email unless sendEmail is false, and by SMS only when
   * sendSms is true.
   */
  public Map<String, Object> generateOneTimePassword(ExecutionContext ec) {
    ContextStack cs = ec.getContext();
    MessageFacade mf = ec.getMessage();
    L10nFacade lf = ec.getL10n();
    UserFacade uf = ec.getUser();
    EntityFacade ef = ec.getEntity();
    ServiceFacade sf = ec.getService();

    String userId = uf.getUserId();
    String sourceAppId = (String) cs.getOrDefault("sourceAppId", null);
    Boolean sendEmail = (Boolean) cs.getOrDefault("sendEmail", true);
    Boolean sendSms = (Boolean) cs.getOrDefault("sendSms", false);

    String logId = ContextUtil.getLogId(ec);
    logger.debug(String.format("[%s] Generating one time password ...", logId));
    logger.debug(String.format("[%s] \tParam sourceAppId=%s", logId, sourceAppId));
    logger.debug(String.format("[%s] \tParam sendEmail=%s", logId, sendEmail));
    logger.debug(String.format("[%s] \tParam sendSms=%s", logId, sendSms));

    EntityValue userAccount = uf.getUserAccount();
    if (userAccount == null) {
      mf.addError(lf.localize("USER_NOT_FOUND"));
      logger.error(String.format("[%s] User not found", logId));
      return new HashMap<>();
    }

    // 1.) delete existing password; authentication channel + account
    EntityValue otp = ef.find("commons.security.OneTimePassword")
        .condition("userId", userId)
        .condition("appId", sourceAppId)
        .one();
    // The old entry is deleted first so the following create does not clash with an existing
    // userId and appId row.
    if (otp != null) {
      sf.sync()
          .name("delete#commons.security.OneTimePassword")
          .parameter("userId", userId)
          .parameter("appId", sourceAppId)
          .call();
    }

    // 2.) generate new password, with expiry date
    int otpLength = Integer.parseInt(ef.find("commons.server.Configuration")
        .condition("configurationId", "OTP_LENGTH")
        .one()
        .getString("definedValue"));
    // The code is digits only, and its length comes from the OTP_LENGTH configuration row.
    String password = RandomStringUtils.random(otpLength, 0, 0, false, true, null, SECURE_RANDOM);

    int validMins = Integer.parseInt(ef.find("commons.server.Configuration")
        .condition("configurationId", "OTP_VALID_MINS")
        .one()
        .getString("definedValue"));
    Timestamp nowTs = uf.getNowTimestamp();
    // For example, with now at 10:00 and OTP_VALID_MINS at 5, the code expires at 10:05.
    Timestamp validityDate = new Timestamp(DateUtils.addMinutes(nowTs, validMins).getTime());

    // Only the hash is persisted; the plain code leaves this method only through the outgoing
    // messages.
    sf.sync()
        .name("create#commons.security.OneTimePassword")
        .parameter("userId", userId)
        .parameter("appId", sourceAppId)
        .parameter("password", DigestUtils.sha256Hex(password))
        .parameter("validityDate", validityDate)
        .call();

    // 3.) send email / sms
    EntityList contactMechList = ef.find("commons.party.PartyContactMechDetail")
        .condition("partyId", userAccount.getString("partyId"))
        .conditionDate("fromDate", "thruDate", new Timestamp(System.currentTimeMillis()))
        .list(); // retrieve valid contact mechs
    // Email receives the raw code as the "message" body parameter of template COM_OTP. SMS
    // receives the AtOtp alert template text with its placeholders filled in.
    Map<String, Object> bodyParameters = new HashMap<>();
    bodyParameters.put("message", password);

    EntityValue alertTemplate = ef.find("AlertTemplate").condition("templateId", "AtOtp").one();
    String message = alertTemplate.getString("body");
    message = StringUtils.replace(message, "{password}", password);
    // For example, the body "Code {password}, valid {validMins} min" becomes "Code 482913, valid 5
    // min".
    message = StringUtils.replace(message, "{validMins}", validMins + "");

    String smsServiceName = ef.find("commons.server.Configuration")
        .condition("configurationId", "SMS_SERVICE_NAME")
        .one()
        .getString("definedValue");
    String emailServiceName = ef.find("commons.server.Configuration")
        .condition("configurationId", "EMAIL_SERVICE_NAME")
        .one()
        .getString("definedValue");
    // Sends one message per matching contact mechanism, so a user with two active email addresses
    // gets two emails; other types are skipped. Each contactMechTypeEnumId must name a
    // ContactMechType constant, since valueOf throws IllegalArgumentException otherwise.
    for (EntityValue contactMech : contactMechList) {
      ContactMechType contactMechType = ContactMechType.valueOf(contactMech.getString("contactMechTypeEnumId"));
      if (contactMechType == ContactMechType.CmtEmailAddress && sendEmail) {
        // The send is asynchronous, so delivery failures do not show up in this method's result.
        sf.async()
            .name(emailServiceName)
            .parameter("emailTemplateId", "COM_OTP")
            .parameter("toAddresses", contactMech.getString("infoString"))
            .parameter("bodyParameters", bodyParameters)
            .call();
      } else if (contactMechType == ContactMechType.CmtTelecomNumber && sendSms) {
        String countryCode = StringUtils.defaultString(contactMech.getString("countryCode"));
        String areaCode = StringUtils.defaultString(contactMech.getString("areaCode"));
        String contactNumber = StringUtils.defaultString(contactMech.getString("contactNumber"));
        // Missing parts become empty strings. For example, "+34", "91" and "1234567" join to
        // "+34911234567"; trim strips only outer whitespace.
        String mobileNumber = StringUtils.trim(countryCode + areaCode + contactNumber);
        sf.async()
            .name(smsServiceName)
            .parameter("mobileNumber", mobileNumber)
            .parameter("message", message)
            .call();
      }
    }

    logger.debug(String.format("[%s] Password generated successfully", logId));
    return new HashMap<>();
  }

  /**
   * The checks run in this order: blank input, account, stored code, attempt count increment,
   * expiry, attempt limit, then hash match. Only a full match deletes the code.
   */
  public Map<String, Object> validateOneTimePassword(ExecutionContext ec) {
    ContextStack cs = ec.getContext();
    MessageFacade mf = ec.getMessage();
    L10nFacade lf = ec.getL10n();
    UserFacade uf = ec.getUser();
    EntityFacade ef = ec.getEntity();
    ServiceFacade sf = ec.getService();

    String userId = uf.getUserId();
    String sourceAppId = (String) cs.getOrDefault("sourceAppId", null);
    String password = (String) cs.getOrDefault("password", null);

    String logId = ContextUtil.getLogId(ec);
    logger.debug(String.format("[%s] Validating one time password ...", logId));
    logger.debug(String.format("[%s] \tParam userId=%s", logId, userId));
    logger.debug(String.format("[%s] \tParam sourceAppId=%s", logId, sourceAppId));
    logger.debug(String.format("[%s] \tParam password=****", logId));

    if (StringUtils.isBlank(password)) {
      mf.addError(lf.localize("PASSWORD_REQUIRED"));
      logger.error(String.format("[%s] Password is blank", logId));
      return new HashMap<>();
    }

    EntityValue userAccount = uf.getUserAccount();
    if (userAccount == null) {
      mf.addError(lf.localize("USER_NOT_FOUND"));
      logger.error(String.format("[%s] User not found", logId));
      return new HashMap<>();
    }

    EntityValue otp = ef.find("commons.security.OneTimePassword")
        .condition("appId", sourceAppId)
        .condition("userId", userId)
        .one();
    if (otp == null) {
      mf.addError(lf.localize("PASSWORD_NOT_FOUND"));
      logger.error(String.format("[%s] Password not found", logId));
      return new HashMap<>();
    }

    // The increment runs in its own transaction, so the count is committed independently of the
    // caller's transaction and wrong guesses still use up attempts.
    sf.sync()
        .name("update#commons.security.OneTimePassword")
        .parameter("appId", sourceAppId)
        .parameter("userId", userId)
        .parameter("validationAttempts", otp.getLong("validationAttempts") + 1)
        .requireNewTransaction(true)
        .call();

    int maxValidationAttempts = Integer.parseInt(ef.find("commons.server.Configuration")
        .condition("configurationId", "OTP_MAX_VALID_ATTEMPTS")
        .one()
        .getString("definedValue"));
    // The otp value was read before the update, so 1 is added to match the count just written.
    // With a maximum of 3, a stored count of 2 becomes 3 and passes; a stored count of 3 becomes 4
    // and is rejected even if the code is correct.
    int currentValidationAttempts = otp.getLong("validationAttempts").intValue() + 1;
    Timestamp nowTs = uf.getNowTimestamp();
    // Expiry is checked first. Both expiry and an exceeded attempt limit report PASSWORD_EXPIRED;
    // only the log text differs.
    if (nowTs.after(otp.getTimestamp("validityDate"))) {
      mf.addError(lf.localize("PASSWORD_EXPIRED"));
      logger.error(String.format("[%s] Password has expired", logId));
      return new HashMap<>();
    } else if (currentValidationAttempts > maxValidationAttempts) {
      mf.addError(lf.localize("PASSWORD_EXPIRED"));
      logger.error(String.format("[%s] Password maximum validation attempts exceeded", logId));
      return new HashMap<>();
    } else if (!StringUtils.equals(DigestUtils.sha256Hex(password), otp.getString("password"))) {
      mf.addError(lf.localize("PASSWORD_INCORRECT"));
      logger.error(String.format("[%s] Password does not match stored value", logId));
      return new HashMap<>();
    }

    // A validated code is used up: it is deleted so that it can't be validated again.
    sf.sync()
        .name("delete#commons.security.OneTimePassword")
        .parameter("userId", userId)
        .parameter("appId", sourceAppId)
        .call();

    logger.debug(String.format("[%s] Password validated successfully", logId));
    return new HashMap<>();
  }
}
