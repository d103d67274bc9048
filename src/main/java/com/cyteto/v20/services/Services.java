package com.cyteto.v20.services;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ShellApplication;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.util.StringUtils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Services class handles the registration of service classes and creates new service instances.
 * It is implemented as singleton.
 */
public final class Services {

    private static final Services INSTANCE = new Services();
    /**
     * Supplies the random part of session ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private long timeOutInMillis;
    /**
     * Holds the last access of each session id as epoch milliseconds stored in a double. A double
     * holds such millisecond values exactly.
     */
    private Map<Object, Double> times = Collections.synchronizedMap(new HashMap());
    private Map<String, ServiceFactory> services = new HashMap();
    private Map<String, Application> sessions = new HashMap();

    /**
     * Live sessions, sessions created since start, and the peak live count. They change only in
     * the two log methods.
     */
    private static long sessionNo = 0;
    private static long sessionTotal = 0;
    private static long sessionMax = 0;

    /**
     * Default time out is one hour.
     */
    private Services() {
        // 60 * 60 * 1000 = 3,600,000 ms.
        timeOutInMillis = 60 * 60 * 1000;
    }

    /**
     * Registers a service with a name. A service class can be registered at most once per name.
     *
     * @param serviceFactory the service factory.
     */
    public void registerService(ServiceFactory serviceFactory) {
        // Registration never throws. A null, blank-named or duplicate factory is logged and
        // skipped, so the first registration of a name wins.
        if(serviceFactory == null) {
            BsmLogger.logger.warn("null service can not be added");

        } else if(serviceFactory.getName() == null || serviceFactory.getName().trim().length() < 1) {
            BsmLogger.logger.warn("the service name " + '"' + serviceFactory.getName() + '"' + " is invalid, will be skipped ");

        } else if(services.containsKey(serviceFactory.getName())) {
            BsmLogger.logger.warn("the service with the name " + '"' + serviceFactory.getName() + '"' + " is already registred, this one will be skipped");

        } else {
            services.put(serviceFactory.getName(), serviceFactory);
        }

    }

    public void unregisterService(ServiceFactory serviceFactory) {
        if(serviceFactory == null) {
            BsmLogger.logger.warn("null service factory, no service will be unregistred");
        }
        else {
            unregisterService(serviceFactory.getName());
        }
    }

    /**
     * Removes a registered service.
     *
     * @param serviceName the service id under which the service class was registered.
     * @throws java.lang.IllegalArgumentException null service can not be removed
     */
    private void unregisterService(String serviceName) {
        // This is reached only through the public overload, so it throws when a non-null factory
        // has a null name.
        if(serviceName == null) {
            BsmLogger.logger.error("null service can not be removed");
            throw new IllegalArgumentException("null arguments");
        }
        services.remove(serviceName);
    }

    /**
     * Returns the names of all registred services.
     * @return a set of {@link String} objects, the service names.
     */
    public Set<String> getRegisteredServicesNames() {
        // The view tracks later registrations but cannot be modified through.
        return Collections.unmodifiableSet(services.keySet());
    }

    /**
     * Creates an instance of the selected service for the application of the given session.
     *
     * @param sessionId the session id the {@link Service} is affiliated with.
     * @param serviceName the name under which the service class was registred. If the serviceName is unkown an IllegalArgumentException is thrown
     * @return the created {@link Service}.
     * @throws ServiceException if the session is unknown or timed out.
     * @throws java.lang.IllegalArgumentException Service not found
     */
    public Service obtainService(String sessionId, String serviceName) throws ServiceException {

        //check if service exists
        if(!services.containsKey(serviceName)) {
            // The service name is checked before the session, so an unknown name throws
            // IllegalArgumentException even when the session is invalid.
            BsmLogger.logger.error("unknown service: " + serviceName);
            throw new IllegalArgumentException("Service not found");
        }

        //check if session if valid
        Application application = getSession(sessionId);

        Service service = null;
        if(application != null) {
            service = services.get(serviceName).createService(application);
        }
        return service;
    }

    /**
     * A session is valid while now < last access + timeout, and each successful lookup restarts
     * the timer. With a timeout of 3,600,000, a request 3,599,999 ms after the last access
     * succeeds and one at 3,600,000 ms times out.
     */
    private Application getSession(String sessionId) throws ServiceException {

        if(times.get(sessionId) != null) {
            long now = System.currentTimeMillis();
            if(now < timeOutInMillis + times.get(sessionId).longValue()) {
                times.put(sessionId, (double) now);
                return sessions.get(sessionId);

            } else {
                // The expired session is removed from both maps before throwing, so a later call
                // with the same id gets NoSession instead of Timeout.
                String sessionName = "" + sessions.remove(sessionId);
                times.remove(sessionId);
                logSessionRemoved(sessionName);
                throw new ServiceException(ServiceCode.Timeout, "session timed out");
            }
        }

        throw new ServiceException(ServiceCode.NoSession, "no session or wrong session, login first");
    }

    /**
     * Authenticates the user credentials of the client and returns a session id.
     *
     * @param login the user name
     * @param password the password
     * @param clientId the client id, "0" if empty
     * @return the id of the new session
     * @throws ServiceException if the login failed
     */
    public String login(String login, String password, String clientId) throws ServiceException {
        
        ShellApplication application = null;

        // A null or empty client id is replaced by "0".
        if(StringUtils.isEmpty(clientId)) {
            clientId = "0";
        }

        application = new ShellApplication();

        String sessionId = null;

        if(application.login(login, password, clientId, null)) {

            // getSession checks times first, so a session id must be put into both maps.
            sessionId = createSessionId();
            times.put(sessionId, (double) System.currentTimeMillis());
            sessions.put(sessionId, application);

            UsageLog.logger.fatal("service login " + application);
            logSessionCreated("" + application);

            return sessionId;

        } else {
            throw new ServiceException(ServiceCode.LoginFailed, "wrong user name or password");
        }
    }

    /**
     * Removes a session.
     * @param sessionId the id of the session
     * @return "ok"
     */
    public String logout(String sessionId) {
        // An unknown id is accepted: both removals do nothing, the removal is still logged and
        // counted, and "ok" is returned.
        String sessionName = "" + sessions.remove(sessionId);
        times.remove(sessionId);
        logSessionRemoved(sessionName);
        return "ok";
    }

    public void setTimeOutInMillis(long timeOutInMillis) {
        // Zero or negative values are ignored, and the previous timeout is kept.
        if(timeOutInMillis > 0) {
            this.timeOutInMillis = timeOutInMillis;
        }
    }

    public long getTimeOutInMillis() {
        return timeOutInMillis;
    }

    private synchronized String createSessionId() {
        // The id is the current millis followed by a random number from 0 to 99,999,999,999. It
        // has no leading zeros, so ids vary in length.
        return System.currentTimeMillis() + "" + (long) (RANDOM.nextDouble() * 100000000000.0);
    }

    public static Services getInstance() {
        return INSTANCE;
    }

    private void logSessionCreated(String sessionName) {
        sessionNo++;
        sessionTotal++;
        // sessionMax records the highest value sessionNo has reached.
        if(sessionNo > sessionMax) {
            sessionMax = sessionNo;
        }
        UsageLog.logger.fatal("new service session # " + sessionNo + " total # " + sessionTotal + " max # " + sessionMax +  " " + sessionName);
    }

    private void logSessionRemoved(String sessionName) {
        sessionNo--;
        UsageLog.logger.fatal("del service session # " + sessionNo + " total # " + sessionTotal + " max # " + sessionMax + " " + sessionName);
    }

}
