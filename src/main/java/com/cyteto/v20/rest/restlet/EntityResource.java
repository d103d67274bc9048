/*
 * Maps the four HTTP verbs onto generic entity operations for a subclass that supplies the bean
 * type and the backend calls. GET chooses between meta, localized, single and list lookups from
 * the route attributes. POST and PUT parse the body into a DynaBean, copy it onto a fresh bean
 * from createBean, then create or update; DELETE removes by id. Checked failures while reading or
 * copying the body are rethrown unchecked, so BsmApiResource's handlers log them and answer with
 * an error reply.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.rest.backend.BsmBackend;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.restlet.Request;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;

public abstract class EntityResource<T> extends BsmApiResource {

	@Override
	protected Representation doGet( BsmBackend backend, Representation entity ) {

		Request request = getRequest();
		String encoding = RestletUtils.getEncodingFromHeader( request );
		String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );
		String id = J.safe( decode( (String) request.getAttributes().get("id"), encoding ) );

		String metaField = J.safe( decode( (String) request.getAttributes().get("metaField"), encoding ) );
		String localizedField = J.safe( decode( (String) request.getAttributes().get("localizedField"), encoding ) );

		Application application = backend.getApplication();

		// metaField takes precedence over localizedField, which takes precedence over a plain id.
		// When id fails the J.notEmpty check, the list is returned even if metaField or
		// localizedField is set.
		if( J.notEmpty( id ) && J.notEmpty( metaField ) ) {

			Reply<?> reply = meta( backend, id, metaField );
			return createRepresentation( format, reply, application );

		} else if( J.notEmpty( id ) && J.notEmpty( localizedField ) ) {

			Reply<?> reply = local( backend, id, localizedField );
			return createRepresentation( format, reply, application );

		} else if( J.notEmpty( id ) ) {

			Reply<T> reply = get( backend, id );
			return createRepresentation( format, reply, application );

		} else {

			Reply<T> reply = list( backend );
			return createRepresentation( format, reply, application );

		}
	}

	@Override
	protected Representation doPost( BsmBackend backend, Representation entity ) {

		Request request = getRequest();
		String encoding = RestletUtils.getEncodingFromHeader( request );
		String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );

		DynaBean data = null;
		// A request without a body still reaches create: an empty LazyDynaBean stands in for the
		// parsed data.
		if( entity == null ) {
			data = new LazyDynaBean();
		} else {
			try {
				data = RestletUtils.getData2( entity, encoding );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}

		Object bean = createBean();

		// The copy helper follows the format route attribute, not the body's content type. Only a
		// format starting with j uses the JSON helper, so html, binary and empty formats all use
		// the XML helper.
		if( format.toLowerCase().startsWith( "j" ) ) {
			try {
				fromJsonHelper.copyProperties( bean, data );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		} else {
			try {
				fromXmlHelper.copyProperties( bean, data );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}

		Reply<T> reply = create( backend, bean );

		return createRepresentation( format, reply, backend.getApplication() );
	}

	@Override
	protected Representation doPut( BsmBackend backend, Representation entity ) {

		Request request = getRequest();
		String encoding = RestletUtils.getEncodingFromHeader( request );
		String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );

		DynaBean data = null;
		if( entity == null ) {
			data = new LazyDynaBean();
		} else {
			try {
				data = RestletUtils.getData2( entity, encoding );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}

		// The decoded id goes to update with no further check here.
		String id = J.safe( decode( (String)getRequest().getAttributes().get("id"), encoding ) );

		Object bean = createBean();

		if( format.toLowerCase().startsWith( "j" ) ) {
			try {
				fromJsonHelper.copyProperties( bean, data );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		} else {
			try {
				fromXmlHelper.copyProperties( bean, data );
			} catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}

		Reply<T> reply = update( backend, id, bean );

		return createRepresentation( format, reply, backend.getApplication() );
	}

	@Override
	protected Representation doDelete( BsmBackend backend, Representation entity ) {
		Request request = getRequest();
		String encoding = RestletUtils.getEncodingFromHeader( request );
		String format = J.safe( decode( (String) request.getAttributes().get("format"), encoding ) );
		String id = J.safe( decode( (String) request.getAttributes().get("id"), encoding ) );

		// Only the id route attribute is used; the request body plays no part in deletion.
		Reply<?> reply = delete( backend, id );
		return createRepresentation( format, reply, backend.getApplication() );
	}

	/**
	 * Called once per POST or PUT; the returned object is filled in place from the request data
	 * and then passed to create or update.
	 */
	protected abstract Object createBean();

	protected abstract Reply<T> list( BsmBackend backend );

	protected abstract Reply<?> meta( BsmBackend backend, String id, String metaField );

	protected abstract Reply<?> local( BsmBackend backend, String id, String localizedField );

	protected abstract Reply<T> create( BsmBackend backend, Object bean );

	protected abstract Reply<T> get( BsmBackend backend, String id );

	protected abstract Reply<T> update( BsmBackend backend, String id, Object bean );

	protected abstract Reply<?> delete( BsmBackend backend, String id );

	/**
	 * Reads the bsmExtraFields query parameter of the given resource and trims each token that
	 * J.tokenize returns for the "," separator. The result is a new list, empty rather than null
	 * when the parameter check fails.
	 */
	public List<String> getBsmExtraFields( ServerResource resource ) {
		List<String> result = new ArrayList<>();
		String parameter = resource.getQueryValue("bsmExtraFields");
		if( J.notNull( parameter ) ) {
			for( String field : J.tokenize( parameter, ",") ) {
				result.add( field.trim() );
			}
		}
		return result;
	}

}
